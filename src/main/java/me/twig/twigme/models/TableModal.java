package me.twig.twigme.models;

/**
 * A table report: headers of the fixed left columns and of the scrolling right columns, and their
 * cells row by row in one flat array each (rows = cells / headers).
 */
public class TableModal {

    private String[] leftHeaders;
    private String[] rightHeaders;
    private TableCell[] leftCellsData;
    private TableCell[] rightCellsData;

    public String[] getLeftHeaders() {
        return leftHeaders;
    }

    public void setLeftHeaders(String[] leftHeaders) {
        this.leftHeaders = leftHeaders;
    }

    public String[] getRightHeaders() {
        return rightHeaders;
    }

    public void setRightHeaders(String[] rightHeaders) {
        this.rightHeaders = rightHeaders;
    }

    public TableCell[] getLeftCellsData() {
        return leftCellsData;
    }

    public void setLeftCellsData(TableCell[] leftCellsData) {
        this.leftCellsData = leftCellsData;
    }

    public TableCell[] getRightCellsData() {
        return rightCellsData;
    }

    public void setRightCellsData(TableCell[] rightCellsData) {
        this.rightCellsData = rightCellsData;
    }

    /**
     * A cell's text, and for a drawn cell (bar, rating, circle) its settings; the number it shows
     * is typeArgs.value, -1 when none is given.
     */
    public static class TableCell {
        private String title;
        private ExtraConfig extraConfig;

        public String getTitle() {
            return title;
        }

        public ExtraConfig getExtraConfig() {
            return extraConfig;
        }
    }

    public static class ExtraConfig {
        private TypeArgs typeArgs;

        public TypeArgs getTypeArgs() {
            return typeArgs;
        }
    }

    public static class TypeArgs {
        private float value = -1;

        public float getValue() {
            return value;
        }
    }
}

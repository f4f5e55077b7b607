// Stand-in for the rich text editor's output formats (1gravity Android-RTEditor RTFormat), not
// served. Only HTML is used.
package me.twig.rte.rteditor.api.format;

public class RTFormat {

    public static final RTFormat HTML = new RTFormat();
}

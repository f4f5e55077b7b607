package me.twig.form.models;

/**
 * The suggestion picked in an AUTO_COMPLETE field (MetaData key "SelectedAutoComplete"). The
 * controllers read it from the JSON directly; this model only carries it.
 */
public class FormElementMetaDataSelectedAutoComplete {
}

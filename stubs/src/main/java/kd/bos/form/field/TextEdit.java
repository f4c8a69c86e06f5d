/*
 * Stand-in for the host platform's text or number field control.
 */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}

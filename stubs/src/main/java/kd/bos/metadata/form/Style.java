/*
 * Stand-in for the host platform's control style metadata: padding and border.
 */
package kd.bos.metadata.form;

public class Style {
    private Padding padding;
    private Border border;

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public void setBorder(Border border) {
        this.border = border;
    }
}

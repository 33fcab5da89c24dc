/*
 * Stand-in for the host platform's border of a control style, as width_style_colour.
 */
package kd.bos.metadata.form;

public class Border {
    private String bottom;

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }
}

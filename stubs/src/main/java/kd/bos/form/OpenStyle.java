/*
 * Stand-in for the host platform's open style of a form: how it is shown and, when embedded, the
 * container it goes in.
 */
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    /** The stand-in has no client styles. */
    public void setInlineStyleCss(String css) {
    }
}

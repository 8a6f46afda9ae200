package com.pelnotec.psiv3;

/**
 * The answer to one FormItem as text: "YES" or "NO" for a checkbox, the text of a text item and
 * the chosen option of a dropdown. null means unanswered.
 */
public class Answer {
    private FormItem item;

    public Answer(FormItem item) {
        this.item = item;
    }

    public String getAnswer() {
        switch (item.getType()) {
            case 1:
                return item.isCheck() ? "YES" : "NO";
            case 2:
                return isBlank(item.getText()) ? null : item.getText();
            case 3:
                return isBlank(item.getOption()) ? null : item.getOption();
            default:
                return null;
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}

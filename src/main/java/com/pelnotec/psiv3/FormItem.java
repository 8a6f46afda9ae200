package com.pelnotec.psiv3;

/**
 * One question of a form as the web API sends it. type: 1 checkbox, 2 text, 3 dropdown; textLevel 1
 * is a top-level checkbox row, any other level an indented one. options holds the dropdown entries
 * separated by ';' and option the chosen one.
 */
public class FormItem {
    private int id;
    private int type;
    private int textLevel;
    private String category;
    private String label;
    private String info;
    private String hint;
    private String text;
    private String options;
    private String option;
    private boolean required;
    private boolean check;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getTextLevel() {
        return textLevel;
    }

    public String getCategory() {
        return category;
    }

    public String getLabel() {
        return label;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getHint() {
        return hint;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getOptions() {
        return options;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}

/*
 * Holds a literal's raw text with its ValueType as an expression node. It converts that text only
 * on request, to a string, boolean, number or date, and returns the caller's default when the text
 * is missing or cannot be read.
 */
package LorroBex;

public class TypedValue extends SqlExpression {

    private ValueType type;
    private String text;

    public TypedValue(ValueType type, String text) {
        this.type = type;
        this.text = text;
    }

    public TypedValue(String text) {
        this(ValueType.UNKNOWN, text);
    }

    public ValueType getType() {
        return this.type;
    }

    public String getText() {
        return this.text;
    }

    /**
     * A literal is its own literal, so any caller that asks an expression for its literal value
     * gets this object back.
     */
    @Override
    public TypedValue getLiteral() {
        return this;
    }

    /**
     * Only null text falls back to the default; an empty string is returned as it is.
     */
    public String asString(String defaultValue) {
        return this.text == null ? defaultValue : this.text;
    }

    public boolean asBoolean(boolean defaultValue) {
        return StringUtils.toBoolean(this.text, defaultValue);
    }

    public double asDouble(double defaultValue) {
        return BaseFunction.converter.toDouble(this.text, defaultValue);
    }

    public int asInt(int defaultValue) {
        return BaseFunction.converter.toInt(this.text, defaultValue);
    }

    public CalendarDate asDate(CalendarDate defaultValue) {
        return BaseFunction.converter.toCalendarDate(this.text, defaultValue);
    }
}

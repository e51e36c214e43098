/*
 * Abstract select-list column with a name and alias fixed at construction and metadata attached
 * later; getMetadata returns null until setMetadata runs.
 */
package LorroBex;

public abstract class SelectColumn extends SqlExpression {

    private String name;
    private String alias;
    private ColumnMetadata metadata;

    protected SelectColumn(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public String getAlias() {
        return this.alias;
    }

    public ColumnMetadata getMetadata() {
        return this.metadata;
    }

    public void setMetadata(ColumnMetadata metadata) {
        this.metadata = metadata;
    }
}

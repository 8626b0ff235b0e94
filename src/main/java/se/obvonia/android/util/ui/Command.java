package se.obvonia.android.util.ui;

public class Command {
    private final String label;
    public final int priority;
    public final int type;

    public Command( String label, int priority, int type ) {
        this.label = label;
        this.priority = priority;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public String getLongLabel() {
        return label;
    }
}

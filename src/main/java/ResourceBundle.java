/*
 * Caches one Label for each sprite id in a singleton created on first use, so repeated getLabel
 * calls for an id return the same Label object and share its state.
 */
import java.util.Hashtable;

/**
 * One shared label for each sprite id.
 */
public final class ResourceBundle {
    private static ResourceBundle instance;
    private final Hashtable labels = new Hashtable();

    public static ResourceBundle getInstance() {
        if (instance == null) {
            instance = new ResourceBundle();
        }
        return instance;
    }

    public Label getLabel(int id) {
        Label label = (Label) labels.get(new Integer(id));
        if (label == null) {
            label = new Label(id);
            labels.put(new Integer(id), label);
        }
        return label;
    }
}

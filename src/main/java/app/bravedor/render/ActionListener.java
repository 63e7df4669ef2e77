package app.bravedor.render;

/** Told which button of a VR dialog was chosen (its index). */
public interface ActionListener {
    void onAction(int which);
}

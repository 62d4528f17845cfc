package app.ralvorio;

/**
 * Marker type for the repaint task's access constructor.
 */
class ConstructorTag {

    /**
     * Constructs the ConstructorTag.
     */
    ConstructorTag() { }
}

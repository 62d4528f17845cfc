package app.ralvorio;

/*
 * Marker type for the package-private NoActivityTimer constructor.
 */
class ConstructorMarker {
}

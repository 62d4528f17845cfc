package app.ralvorio;

/*
 * Marker type for the package-private PasswordDisplayFilter constructor.
 */
class FilterMarker {
}

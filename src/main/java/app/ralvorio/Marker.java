/*
 * Empty class with no fields or behaviour of its own.
 */
package app.ralvorio;

class Marker {
}

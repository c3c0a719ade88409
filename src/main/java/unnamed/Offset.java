/*
 * Mutable pair of integer x and y coordinates, package-private.
 */
package unnamed;

final class Offset
{
    int x;
    int y;
}

/*
 * Marks which configured directory an .mxx file was found in.
 */
package cg.cz.server;

enum Origin
{
    cgmserver,
    dialogup
}

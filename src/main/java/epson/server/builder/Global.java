/*
 * Holds one static lock object shared by every builder in this package.
 */
package epson.server.builder;

class Global {
    static Object lock = new Object();
}

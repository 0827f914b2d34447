/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package epson.print;

public final class Manifest {
    public static final class permission {
    public static final String C2D_MESSAGE="epson.print.permission.C2D_MESSAGE";
    }
   
}

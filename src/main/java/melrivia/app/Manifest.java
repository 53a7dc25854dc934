/*
 * Holds the name string of the app's C2D_MESSAGE custom permission.
 */
package melrivia.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="melrivia.app.permission.C2D_MESSAGE";
    }
}

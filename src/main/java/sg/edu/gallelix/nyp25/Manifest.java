package sg.edu.gallelix.nyp25;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * The value must begin with this app's APPLICATION_ID, sg.edu.gallelix.nyp25.
     */
    public static final String C2D_MESSAGE = "sg.edu.gallelix.nyp25.permission.C2D_MESSAGE";
  }
}

/**
 * A checked exception with no members beyond those Exception provides.
 */
public class ConfigurationException extends Exception {

}

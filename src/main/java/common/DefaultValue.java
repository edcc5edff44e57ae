package common;

/**
 * The plain value ServiceProvider builds for kinds other than 0 and 1.
 */
public class DefaultValue {
}

/**
 * Empty public interface; it declares no members.
 */
$package_declaration$
public interface $class_name$ {
}

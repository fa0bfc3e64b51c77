/**
 * Empty public class with a public constructor that takes no arguments.
 */
$package_declaration$
public class $class_name$ {

    public $class_name$() {
    }
}

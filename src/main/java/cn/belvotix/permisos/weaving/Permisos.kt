package cn.belvotix.permisos.weaving

/**
 * The aspect makes the annotated ComponentActivity or Fragment a PermissionsChecker.
 */
@Target(AnnotationTarget.CLASS)
annotation class Permisos

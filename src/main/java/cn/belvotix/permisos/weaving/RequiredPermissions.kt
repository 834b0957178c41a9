package cn.belvotix.permisos.weaving

/**
 * The aspect runs the annotated void method only once all [permissions] are granted.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class RequiredPermissions(val requestCode: Int, vararg val permissions: String)

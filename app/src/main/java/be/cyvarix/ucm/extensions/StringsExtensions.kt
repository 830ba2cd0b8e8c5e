/*
 * Converts identifiers between camel case and snake case, and forms plurals and singulars by
 * adding or removing one trailing "s".
 */
package be.cyvarix.ucm.extensions

import java.util.Locale

fun String.toSnakeCase(plural: Boolean = false): String {
    var first = true
    var s = ""
    // Only an uppercase letter after an earlier uppercase one gets an underscore. So "UserGroup"
    // becomes "user_group", but "myValue" becomes "myvalue".
    for(c in this){
        if(c.isUpperCase()){
            if(first){
                first = false
            }else{
                s+="_"
            }
            s+=c.lowercaseChar()
        }else{
            s+=c
        }
    }
    return if(plural) s.pluralize() else s
}

fun String.toCamelCase(plural: Boolean = false): String {
    // "user_group" becomes "UserGroup", and a plural adds a trailing "s".
    return split('_').map { it.capFirst() }.joinToString("") + if(!plural) "" else "s"
}

fun String.pluralize():String{
    return "${this}s"
}

fun String.capFirst() = when (length) {
    0 -> ""
    1 -> uppercase(Locale.getDefault())
    else -> get(0).uppercaseChar() + substring(1)
}

fun String.lowerFirst() = when (length) {
    0 -> ""
    1 -> lowercase(Locale.getDefault())
    else -> get(0).lowercaseChar() + substring(1)
}

fun String.toSingle(): String{
    // Only one "s" is removed, so "classes" becomes "classe".
    return when(endsWith("s")){
        true -> this.removeSuffix("s")
        false -> this
    }
}

fun String.toPlural(): String{
    return "${this}s"
}

fun StringBuilder.appendNonEmpty(obj: Any?, prefix: String? = " "){
    // Null values and empty strings are skipped, and any other object is appended through its
    // toString. A null prefix adds no separator.
    if(obj != null && (obj !is String || obj.isNotEmpty())){
        if(prefix != null){ append(prefix) }
        append(obj)
    }
}

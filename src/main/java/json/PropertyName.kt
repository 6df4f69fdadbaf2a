package json

/** Names the JSON property that a field stands for. */
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
annotation class PropertyName(val value: String)

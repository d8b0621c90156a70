package app.di

/**
 * Marks a field that ServiceContainer.inject fills with the service registered for its type.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Inject

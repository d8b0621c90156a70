/*
 * Holds one shared, process-wide instance that maps a Class to a service object and fills @Inject
 * fields from that map by reflection. Services must be registered before inject runs on an object
 * that needs them. Otherwise inject fails with IllegalStateException at the first unresolved
 * field. Keys are matched exactly, with no subtype search, so the type used at registration must
 * be the field's declared type.
 */
package app.di

import java.util.Hashtable

/**
 * 基于类型的轻量级服务注册容器
 */
class ServiceContainer private constructor() {
    /**
     * Hashtable rejects null keys and values, which is why register checks both before storing.
     */
    private val services = Hashtable<Class<*>, Any?>()
    fun inject(receiver: Any?) {
        receiver ?: throw IllegalArgumentException("Required value was null.")
        val declaredFields = receiver.javaClass.declaredFields
        // declaredFields lists only fields declared on the receiver's own class, so @Inject fields
        // inherited from a superclass are left untouched.
        for (field in declaredFields) {
            if (field.isAnnotationPresent(Inject::class.java)) {
                val type = field.type
                // Lookup uses the field's declared type as the key: a field typed List resolves
                // only if something was registered under List, not under ArrayList.
                val service = services[type]
                if (service == null)
                    throw IllegalStateException("inject for field:" + field.name + "@" + field.declaringClass + " but service:" + type.name + " can't be resolved")
                else
                    try {
                        // Needed so that private fields can be written.
                        field.isAccessible = true
                        field.set(receiver, service)
                    } catch (e: IllegalAccessException) {
                        e.printStackTrace()
                        throw IllegalStateException("inject for field:" + field.name + "@" + field.declaringClass + " can't access")
                    }
            }
        }
    }

    /**
     * Class<in T> lets an instance be registered under a supertype, for example an ArrayList under
     * List::class.java, which is then the key inject matches.
     */
    fun <T> register(type: Class<in T>?, instance: T) {
        if (type == null) {
            throw NullPointerException("arg type should not be null")
        }
        if (instance == null) throw NullPointerException("arg type should not be null")
        // Each type can be registered once, and clear() empties the map so types can be registered
        // again.
        require(services.containsKey(type).not()) { "type already registered" }
        services[type] = instance
    }

    fun clear() {
        services.clear()
    }

    operator fun <T> get(type: Class<T>): T? {
        // Unchecked cast that returns null when nothing is registered under that exact type.
        return services[type] as T?
    }

    companion object {
        private val instance = ServiceContainer()

        @JvmStatic
        fun getInstance() = instance

    }
}

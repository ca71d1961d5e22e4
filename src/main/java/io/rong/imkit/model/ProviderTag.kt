/*
 * Runtime class annotation naming a provider's message content class and two display flags.
 */
package io.rong.imkit.model

import kotlin.reflect.KClass

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ProviderTag(val messageContent: KClass<*>, val showReadState: Boolean, val showSummaryWithName: Boolean)

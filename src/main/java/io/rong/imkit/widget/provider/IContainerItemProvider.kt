/*
 * Row provider contract for content type T: newView builds a row that bindView then fills for a
 * message and position, onItemClick handles a tap, and the summaries give preview text.
 */
package io.rong.imkit.widget.provider

import android.content.Context
import android.text.Spannable
import android.view.View
import android.view.ViewGroup
import io.rong.imkit.model.UIMessage

interface IContainerItemProvider {
    abstract class MessageProvider<T> : IContainerItemProvider {
        abstract fun newView(context: Context, group: ViewGroup): View
        abstract fun bindView(v: View, position: Int, content: T, message: UIMessage)
        abstract fun getContentSummary(data: T?): Spannable?
        abstract fun getContentSummary(context: Context?, data: T?): Spannable
        abstract fun onItemClick(view: View, position: Int, content: T?, message: UIMessage)
    }
}

// Stand-in for the RongCloud IM SDK's event bus: hands on to greenrobot's EventBus.
package io.rong.eventbus

typealias EventBus = de.greenrobot.event.EventBus

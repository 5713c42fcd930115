// Stand-in for the Expo modules runtime (see README): the context it hands a module.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)

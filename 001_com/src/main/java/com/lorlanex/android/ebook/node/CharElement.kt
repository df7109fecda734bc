/*
 * Declares CharElement, an empty class implementing Node, with no state or behavior.
 */
package com.lorlanex.android.ebook.node

class CharElement: Node {
}

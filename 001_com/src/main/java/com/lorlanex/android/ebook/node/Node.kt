/*
 * Declares Node, an interface with no members that CharElement and Paragraph both implement.
 */
package com.lorlanex.android.ebook.node

interface Node {
}

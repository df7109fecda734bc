/*
 * Declares Paragraph, an empty Node implementation holding no fields or methods.
 */
package com.lorlanex.android.ebook.node

class Paragraph: Node{
}

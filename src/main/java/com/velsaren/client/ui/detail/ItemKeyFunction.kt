package com.velsaren.client.ui.detail

/** items(key) 用的 key extractor：index -> key(items[index])。*/
private class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    /**
     * Maps a list index to the key of that element; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

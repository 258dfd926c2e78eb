/*
 * Callback that receives the StreamMetadata a MetadataTask reads.
 */
package net.mivorio.dev459376.app637018;

interface MetadataListener {
    void onMetadata(StreamMetadata metadata);
}

// Stand-in for the com.spoledge.aacplayer library, which no registry serves.
package com.spoledge.aacplayer;

public class AACFileChunkPlayer {
}

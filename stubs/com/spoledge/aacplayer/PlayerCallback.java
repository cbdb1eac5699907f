// Stand-in for the com.spoledge.aacplayer library, which no registry serves.
package com.spoledge.aacplayer;

/**
 * Recebe os eventos do player: metadados do stream, erros e o fim da reprodução.
 */
public interface PlayerCallback {
	void playerMetadata(String key, String value);

	void playerException(Throwable t);

	void playerStopped(int perf);
}

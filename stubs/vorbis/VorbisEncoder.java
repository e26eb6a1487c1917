package vorbis;

// Stand-in for a Vorbis encoder (none is served for Java): it passes the PCM through unchanged
public class VorbisEncoder {

	public VorbisEncoder(int sampleRate, int quality) {
	}

	public int encode(byte[] pcm, int length, byte[] out) {
		System.arraycopy(pcm, 0, out, 0, length);
		return length;
	}

	public int finish(byte[] out) {
		return 0;
	}
}

/**
 * An effect's script (ParticleEmitter): for each frame a flag and the particles it spawns, each
 * as the bytes Particle.init reads.
 */
final class Pattern {
	int frameCount;
	/**
	 * frames[frame][n] holds one particle's init bytes; there are frameCount frames.
	 */
	byte[][][] frames;
	/** Bit 0 marks the host actor queued. */
	byte[] frameFlags;
}

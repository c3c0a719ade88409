/*
 * Plays short sounds from ten slots, each filled by setTone with either a Nokia Sound (resource
 * type 7) or an MMAPI Player built from the resource bytes. play only records pendingIndex after
 * priority checks; run later starts that slot and records it in currentIndex, and stop clears
 * both. A small MIDI silentPlayer is prefetched at construction and again after a Sound stops or a
 * slot fails or is released, and is deallocated before a slot starts. Whether anything plays
 * depends on flags held by the owning Engine, which are read after owner.refreshAudio().
 */
package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements SoundEngine, SoundListener, Runnable {
	
	private Engine owner;
	private boolean needsPrefetch;
	private int[] loopCounts;
	private int[] priorities;
	private Sound currentSound;
	private Sound[] sounds;
	private Player[] players;
	private Player currentPlayer;
	private Player silentPlayer;
	private int pendingIndex;
	private volatile boolean closed;
	private static byte[] defaultTone;
	private int soundCount;
	private int volume;
	/**
	 * Slot whose Player was started last and may still hold prefetched resources; -1 when there is
	 * none or when that slot held a Sound.
	 */
	private int playingIndex;

	private int currentIndex;
	private int[] resourceIds;

	public final synchronized void close() {
		if (!closed) {
			closed = true;
			releaseSlot(-1);
			if (silentPlayer != null) {
				silentPlayer.close();
			}
		}
	}

	private boolean isActive() {
		owner.refreshAudio();

		if (closed)
			return false;

		// primaryReady selects which of the owner's flags governs sound.
		return owner.primaryReady ? owner.primaryOn : owner.secondaryOn;
	}

	public final void setActive(boolean active) {
		if (isActive() != active) {
			if (owner.primaryReady) {
				owner.primaryOn = active;
			} else {
				// Without primaryReady, current playback stops before the flag changes, and
				// refreshAudio then lets the owner react.
				stop();

				if (owner.primaryReady)
					owner.primaryOn = active;
				else
					owner.secondaryOn = active;

				owner.refreshAudio();
			}
		}
	}

	private static String getMimeType(byte type) {
		// Any type not listed, including the 0 used for silentPlayer, maps to MIDI.
		return type == 14 ? "video/3gp" 
				: type == 15 ? "video/3gpp"
				: type == 16 ? "video/h263-2000"
				: type == 19 ? "video/mpeg4"
				: type == 1 ? "audio/x-wav"
				: type == 2 ? "audio/mpeg"
				: type == 7 ? "application/vnd.nokia.ringing-tone"
				: type == 8 ? "audio/x-tone-seq" 
				: "audio/midi"; 
		}

	/**
	 * Appends copies of the final sample block to 8-bit mono PCM WAV data;
	 * any other data is returned unchanged.
	 */
	private static byte[] repairWav(byte[] wavData) {
		try {
			int riffId = readInt(wavData, 0);
			int riffSize = readInt(wavData, 4);
			int waveId = readInt(wavData, 8);
			int fmtId = readInt(wavData, 12);
			int fmtSize = readInt(wavData, 16);
			short audioFormat = readShort(wavData, 20);
			short channels = readShort(wavData, 22);
			int sampleRate = readInt(wavData, 24);
			short bitsPerSample = readShort(wavData, 34);
			short blockAlign = (short) ((channels * bitsPerSample) / 8);
			// The 12-byte RIFF header, the 8-byte fmt chunk header and the fmt body together give
			// the offset of the first chunk after fmt.
			int chunkOffset = 12 + 8 + fmtSize;
			int chunkId = readInt(wavData, chunkOffset);
			int dataSize = readInt(wavData, chunkOffset + 4);

			boolean valid = riffId == 0x46464952
					&& waveId == 0x45564157
					&& (riffSize + 8) == wavData.length
					&& fmtId == 0x20746d66
					&& audioFormat == 1
					&& channels == 1
					&& bitsPerSample == 8;

			if (!valid) {
				return wavData;
			}

			// Mono 8-bit data always gives blockAlign 1, which is rounded up to 2 here.
			if ((blockAlign & 1) != 0) {
				blockAlign++;
			}

			// Skips whole chunks until the data chunk is found or the next header would run past
			// the end.
			while (chunkId != 0x61746164 && (chunkOffset += 8 + dataSize) + 8 < wavData.length) {
				chunkId = readInt(wavData, chunkOffset);
				dataSize = readInt(wavData, chunkOffset + 4);
			}

			if (chunkId != 0x61746164) {
				return wavData;
			}

			byte[] sample = new byte[blockAlign];
			System.arraycopy(wavData, chunkOffset + 8 + dataSize - blockAlign, sample, 0, blockAlign);

			// About half a second of padding: at 8000 Hz, 4000 / 2 gives 2000 copies of 2 bytes.
			int repeatCount = (sampleRate >> 1) / blockAlign;
			byte[] silence = new byte[repeatCount * blockAlign];
			int silenceLength = silence.length;

			for (int i = 0; i < silenceLength; i += blockAlign) {
				for (int j = 0; j < blockAlign; j++) {
					silence[i + j] = sample[j];
				}
			}

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Chunks between fmt and data are dropped, so the data chunk now sits right after fmt,
			// which is where its size is patched below.
			buffer.write(wavData, 0, 12 + 8 + fmtSize);
			buffer.write(wavData, chunkOffset, 8 + dataSize);
			buffer.write(silence);

			byte[] result = buffer.toByteArray();
			int newDataSize = dataSize + silence.length;
			writeInt(result, 4, result.length - 8);
			writeInt(result, 12 + 8 + fmtSize + 4, newDataSize);

			return result;
		} catch (Exception ex) {
			return wavData;
		}
	}

	private static short readShort(byte[] data, int offset) {
		return (short) ((data[offset] & 255) + ((data[offset + 1] & 255) << 8));
	}

	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 255) + ((data[offset + 1] & 255) << 8) + ((data[offset + 2] & 255) << 16)
				+ ((data[offset + 3] & 255) << 24);
	}

	private static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) value;
		data[offset + 1] = (byte) (value >>> 8);
		data[offset + 2] = (byte) (value >>> 16);
		data[offset + 3] = (byte) (value >> 24);
	}

	public final synchronized void run() {
		// Runs only when sound is active and the owner's secondaryOn is also set.
		if (isActive() && owner.secondaryOn) {
			// Set by soundStateChanged once a Sound stops. The silent player is prefetched only if
			// no Player is current and no Sound is still playing.
			if (needsPrefetch) {
				needsPrefetch = false;

				if (silentPlayer.getState() != Player.PREFETCHED && currentPlayer == null) {
					if (currentSound == null || currentSound.getState() != Sound.SOUND_PLAYING) {
						try {
							silentPlayer.prefetch();
						} catch (Throwable ex) {
						}
					}
				}
			}

			int index;

			if ((index = this.pendingIndex) >= 0) {
				// Switching slots frees the previous Player's resources, and playingIndex then
				// tracks only slots that hold a Player.
				if (playingIndex != index) {
					Player player;
					if (playingIndex >= 0 && (player = players[playingIndex]) != null) {
						try {
							player.deallocate();
						} catch (Throwable ex) {
						}
					}
					if (sounds[index] != null) {
						playingIndex = -1;
					} else {
						playingIndex = index;	
					}
				}

				Player player;

				// Cleared before setTone runs, because its releaseSlot would otherwise stop this
				// request as pending; it still stops playback if this slot is the current one.
				this.pendingIndex = -1;
				
				// MicroEmulator's MIDI player closes its sequencer once it has played to the end: load the sound anew
				if (players[index] != null) {
					setTone(index, resourceIds[index], loopCounts[index]);
				}

				if ((player = players[index]) != null) {
					// The silent player gives up its resources before the slot's Player
					// prefetches.
					if (silentPlayer != null && silentPlayer.getState() == Player.PREFETCHED) {
						silentPlayer.deallocate();
					}

					try {
						player.prefetch();
					} catch (Throwable ex) {
						// After a failed prefetch the silent player is prefetched again, and
						// currentIndex stays unchanged.
						if (silentPlayer != null) {
							try {
								silentPlayer.prefetch();
							} catch (Throwable ex2) {
							}
						}

						return;
					}

					try {
						player.setMediaTime(0L);
					} catch (Throwable ex) {
					}

					try {
						player.setLoopCount(loopCounts[index]);
					} catch (Throwable ex) {
					}

					VolumeControl control;

					// volume is fixed at 100 by the constructor, the top of VolumeControl's 0 to
					// 100 range.
					if ((control = (VolumeControl) player.getControl("VolumeControl")) != null) {
						control.setLevel(volume);
					}

					try {
						player.start();
					} catch (Throwable ex) {
						return;
					}

					currentPlayer = player;
				} else {
					Sound sound;
					if ((sound  = sounds[index]) != null) {
						int loopCount = loopCounts[index];

						if (silentPlayer != null && silentPlayer.getState() == Player.PREFETCHED) {
							silentPlayer.deallocate();
						}

						// setLoopCount takes -1 to mean endless, and Sound.play receives 0 for
						// that case.
						sound.play(loopCount == -1 ? 0 : loopCount);
					}
					// Can be null when the slot held nothing.
					currentSound = sound;

				}
				currentIndex = index;
			}
		}
	}

	public final synchronized void setTone(int num, int resourceId, int loopCount) {
		if (!closed) {
			// Reloading a slot first stops it if it is current or pending, then frees its old
			// Player or Sound.
			if (sounds[num] != null || players[num] != null) {
				releaseSlot(num);
			}

			loopCounts[num] = loopCount;
			resourceIds[num] = resourceId;
			// Every loaded slot gets priority 1, so with equal priorities play never blocks a
			// newer request.
			priorities[num] = 1;

			try {
				byte[] audioBytes = ResourceLoader.loadRaw(resourceId);
				byte audioType;

				if ((audioType = ResourceLoader.getByte(resourceId)) == 7) {
					sounds[num] = new Sound(audioBytes, 1);
					sounds[num].setSoundListener(this);
					return;
				}

				if (audioType == 1) {
					// Only WAV data (type 1) is padded by repairWav before the Player is made.
					audioBytes = repairWav(audioBytes);
				}

				players[num] = Manager.createPlayer(new ByteArrayInputStream(audioBytes), getMimeType(ResourceLoader.getByte(resourceId)));
				// Only realized here; prefetch and start wait for run.
				players[num].realize();
				return;
			} catch (Throwable ex) {
				return;
			}
		}
	}

	private synchronized void releaseSlot(int index) {
		if (index == -1) {
			for (int i = 0; i < soundCount; i++) {
				releaseSlot(i);
			}
		} else {
			if (currentIndex == index || pendingIndex == index) {
				stop();
			}

			if (players[index] != null) {
				players[index].close();
				// When the closed Player was the one started last, the silent player is prefetched
				// again.
				if (silentPlayer != null && playingIndex == index) {
					try {
						silentPlayer.prefetch();
					} catch (Throwable ex) {
					}
				}

				players[index] = null;
			}

			if (sounds[index] != null) {
				sounds[index].setSoundListener(null);
				sounds[index].release();
				sounds[index] = null;
			}
		}
	}

	/**
	 * Not synchronized, since it only writes pendingIndex, which run reads later.
	 */
	public final void play(int index) {
		if (isActive() && (sounds[index] != null || players[index] != null)
				&& (pendingIndex < 0 || priorities[pendingIndex] <= priorities[index])) {
			int currentIdx;
			// A sound still playing from a higher-priority slot stops the new request from being
			// queued.
			if ((currentIdx = currentIndex) >= 0) {
				Player player;

				if ((player = currentPlayer) != null && player.getState() == Player.STARTED
						&& priorities[currentIdx] > priorities[index]) {
					return;
				}

				Sound sound;
				if ((sound = currentSound) != null && sound.getState() == Sound.SOUND_PLAYING
						&& priorities[currentIdx] > priorities[index]) {
					return;
				}
			}

			pendingIndex = index;
		}
	}

	public final synchronized void stop() {
		if (currentPlayer != null) {
			try {
				if (currentPlayer.getState() == Player.STARTED) {
					currentPlayer.stop();
				}
			} catch (Throwable ex) {
			}

			currentPlayer = null;
		}

		if (currentSound != null) {
			try {
				if (currentSound.getState() == Sound.SOUND_PLAYING) {
					currentSound.stop();
				}
			} catch (Throwable ex) {
			}

			
			currentSound = null;
		}

		// Also drops any request that run has not picked up yet.
		pendingIndex = currentIndex = -1;
	}

	public final synchronized boolean isPlaying(int index) {
		if (index == -1) {
			for (int i = 0; i < this.soundCount; i++) {
				if (isPlaying(i)) {
					return true;
				}
			}

			return false;
		}

		if (!closed) {
			Player player;
			if ((player = this.players[index]) != null && player.getState() == Player.STARTED) {
				return true;
			}

			Sound sound;
			if ((sound = this.sounds[index]) != null && sound.getState() == Sound.SOUND_PLAYING) {
				return true;
			}
		}

		return false;
	}

	public final void soundStateChanged(Sound sound, int soundState) {
		// Tells run to prefetch the silent player on its next call.
		if ((soundState == Sound.SOUND_STOPPED || soundState == Sound.SOUND_UNINITIALIZED) && silentPlayer != null) {
			needsPrefetch = true;
		}
	}

	/**
	 * Returns true when the last started Player is still prefetched, when the silent player
	 * reaches PREFETCHED, or when there is no silent player. A Player that has lost its resources
	 * clears playingIndex.
	 */
	final synchronized boolean isReady() {
		if (playingIndex >= 0 && players[playingIndex] != null) {
			if (players[playingIndex].getState() == Player.PREFETCHED) {
				return true;
			}

			playingIndex = -1;
		}
		
		if (silentPlayer == null) {
			return true;
		}

		boolean ready = false;

		try {
			silentPlayer.prefetch();
			ready = silentPlayer.getState() == Player.PREFETCHED;
		} catch (Throwable ex) {
		}

		return ready;
	}

	public SoundPlayer(Engine engine) {
		owner = engine;
		volume = 100;
		pendingIndex = -1;
		playingIndex = currentIndex = -1;
		soundCount = 10;
		loopCounts = new int[soundCount];
		resourceIds = new int[soundCount];
		priorities = new int[soundCount];
		sounds = new Sound[soundCount];
		players = new Player[soundCount];
		
		try {
			// Built once and shared by all instances through the static field.
			if (defaultTone == null) {
				// Short single-note MIDI sequence
				defaultTone = new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte) 40, 'M', 'T', 'r', 'k', 0, 0, 0, 15, 0, (byte) 192, 0, 0, (byte) 144, 20, 1, (byte) 143, 80, 20, 0, 0, (byte) 255, 47, 0};
			}
			silentPlayer = Manager.createPlayer(new ByteArrayInputStream(defaultTone), getMimeType((byte) 0));
			silentPlayer.realize();
			silentPlayer.prefetch();
		} catch (Throwable ex) {
		}
		// If creating the player fails above, silentPlayer is left null; if realize or prefetch
		// fails, it is left unprefetched.
		owner.soundPlayer = this;
	}
}

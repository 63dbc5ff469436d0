package calridor.music;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.class_310;

import calridor.util.Ffmpeg;
import calridor.util.Log;

/**
 * Turns any audio file into an OGG in the library: copies it when it is already
 * Vorbis, shells out to {@code ffmpeg} otherwise.
 *
 * <p>Imports submitted through {@link #submit} run on a single dedicated
 * background daemon thread.
 */
public final class Importer {

	public enum Status {
		/** The file is now under {@link MusicLibrary#dir}. */
		IMPORTED,
		/** Already imported: the file sits directly in the music folder. */
		PRESENT,
		/** Not Vorbis and no {@code ffmpeg} to change that. */
		NO_FFMPEG,
		/** The copy or conversion failed or produced nothing usable. */
		FAILED,
		/** The source is not a regular file. */
		UNREADABLE,
	}

	public record Result(Status status, Path file, String detail) {
		public boolean ok() {
			// PRESENT counts as success because the file is already where the library reads it.
			return this.status == Status.IMPORTED || this.status == Status.PRESENT;
		}
	}

	/** Longest stem kept from a source filename. */
	private static final int MAX_NAME = 96;

	private static final Importer INSTANCE = new Importer();

	private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "calridor-music-import");
		t.setDaemon(true);
		return t;
	});

	private Importer() {
	}

	public static Importer get() {
		return INSTANCE;
	}

	/**
	 * Imports {@code source} and hands the outcome to {@code callback} on the
	 * client thread.
	 *
	 * @param source   Any audio file.
	 * @param callback Receives the {@link Result}; may be {@code null} to
	 *                 fire-and-forget.
	 */
	public void submit(Path source, Consumer<Result> callback) {
		// A single worker thread runs these imports one at a time. Two submitted imports therefore
		// never pick the same free name in freePath between its check and its write.
		this.worker.execute(() -> {
			Result result;
			try {
				result = this.importNow(source);
			} catch (Throwable t) {
				Log.warn("[Music] import failed", t);
				result = new Result(Status.FAILED, null, String.valueOf(t.getMessage()));
			}
			Result finalResult = result;
			class_310 mc = class_310.method_1551();
			// Without a callback the import still runs; only the result is dropped.
			if (callback == null) {
				return;
			}

			// Without a client instance there is no client thread, so the callback runs on the
			// worker thread.
			if (mc == null) {
				callback.accept(finalResult);
			} else {
				mc.execute(() -> callback.accept(finalResult));
			}
		});
	}

	/** Imports {@code source} on the calling thread; blocks until done. */
	public Result importNow(Path source) throws IOException {
		if (source != null && Files.isRegularFile(source)) {
			Path folder = MusicLibrary.get().dir();

			Path absolute = source.toAbsolutePath().normalize();

			// Only a file directly in the folder counts as present. A file in a subfolder is
			// imported as a copy.
			if (absolute.getParent() != null && absolute.getParent().equals(folder.toAbsolutePath().normalize())) {
				return new Result(Status.PRESENT, absolute, "already in the music folder");
			} else {
				String base = stripExtension(absolute.getFileName().toString());

				// The target name is chosen before any copy or conversion. Every failure path
				// below deletes it.
				Path target = freePath(folder, base);

				// `head` reads only the start of the file so the Vorbis probe sees the Ogg
				// framing without pulling the whole file into memory.

				if (isVorbis(head(absolute))) {
					// freePath picked an unused name, so replacing only matters if that file
					// appeared after the check.
					Files.copy(absolute, target, StandardCopyOption.REPLACE_EXISTING);
					MusicLibrary.get().reload();
					return new Result(Status.IMPORTED, target, "copied");
				} else {
					String ffmpeg = Ffmpeg.find();
					if (ffmpeg == null) {
						// Nothing has been written to target yet, so there is nothing to delete.
						return new Result(Status.NO_FFMPEG, null, "install ffmpeg to import anything that is not an OGG");
					} else {
						String detail = this.convert(ffmpeg, absolute, target);

						// A failed or unusable conversion must not stay in the library folder.

						if (detail != null) {
							Files.deleteIfExists(target);
							return new Result(Status.FAILED, null, detail);
						} else {
							// Structural Vorbis check: `isVorbis` reads Ogg framing and the ident
							// packet, then the scan's duration confirms there is audio at all.

							byte[] converted = Files.readAllBytes(target);
							if (!isVorbis(converted)) {
								Files.deleteIfExists(target);
								return new Result(Status.FAILED, null, "ffmpeg did not produce a Vorbis file");
							} else {
								long ms = OggIndex.scan(converted).durationMs;
								if (ms <= 0L) {
									Files.deleteIfExists(target);
									return new Result(Status.FAILED, null, "converted file has no audio");
								} else {
									MusicLibrary.get().reload();
									return new Result(Status.IMPORTED, target, "converted with ffmpeg");
								}
							}
						}
					}
				}
			}
		} else {
			return new Result(Status.UNREADABLE, null, "not a file");
		}
	}

	/**
	 * Runs {@code ffmpeg} to convert {@code source} into an Ogg Vorbis file at
	 * {@code target}.
	 *
	 * @return {@code null} when it produced {@code target}; the reason otherwise
	 */
	private String convert(String ffmpeg, Path source, Path target) {
		// `-vn` drops embedded cover art, `-c:a libvorbis -q:a 5` encodes Vorbis at quality 5.
		return Ffmpeg.run(List.of(ffmpeg, "-hide_banner", "-nostdin", "-loglevel", "error", "-y", "-i", source.toString(), "-vn", "-c:a", "libvorbis", "-q:a", "5", target.toString()));
	}

	private static byte[] head(Path file) throws IOException {
		try (InputStream in = Files.newInputStream(file)) {
			// At most 65,536 bytes; a shorter file returns all of its bytes.
			return in.readNBytes(64 * 1024);
		}
	}

	/**
	 * Vorbis: structurally, by Ogg framing and a Vorbis ident packet - never a
	 * guess made from the file extension.
	 */
	public static boolean isVorbis(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return false;
		} else {
			OggIndex index = OggIndex.scan(bytes);
			// A positive sample rate requires the ident packet to have been parsed, not just Ogg
			// framing.
			return index.vorbis && index.sampleRate > 0;
		}
	}

	/**
	 * Writes {@code bytes} as {@code <base>.ogg} in {@code folder}, never
	 * overwriting an existing track.
	 */
	static Path store(Path folder, String base, byte[] bytes) throws IOException {
		Path target = freePath(folder, base);
		Files.write(target, bytes);
		return target;
	}

	/**
	 * An {@code .ogg} path in {@code folder} for {@code base} that is not taken,
	 * so two songs with the same title never replace each other.
	 */
	static Path freePath(Path folder, String base) {
		String clean = sanitize(base);

		Path candidate = folder.resolve(clean + ".ogg");

		// Start at " 2" so the first copy of a title reads naturally.
		int suffix = 2;
		// "Song" yields "Song.ogg", then "Song 2.ogg", "Song 3.ogg" and so on. The loop only ends
		// at a name that does not exist.
		while (Files.exists(candidate)) {
			candidate = folder.resolve(clean + " " + suffix + ".ogg");
			suffix++;
		}

		return candidate;
	}

	/** Strips what a file name may not carry; localised names survive. */
	private static String sanitize(String name) {
		StringBuilder sb = new StringBuilder(name.length());
		for (char c : name.toCharArray()) {
			// Every other character becomes an underscore: "AC/DC: Live" becomes "AC_DC_ Live".
			boolean keep = Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '(' || c == ')' || c == '\'';
			sb.append(keep ? c : '_');
		}

		// Runs of underscores collapse to one, and runs of whitespace collapse to one space.
		String trimmed = sb.toString().trim().replaceAll("_+", "_").replaceAll("\\s+", " ");
		// Only an empty or all-whitespace stem ends up empty. A stem of forbidden characters still
		// leaves "_".
		if (trimmed.isEmpty()) {
			trimmed = "song";
		}

		// Cut to 96 characters, then trimmed again so the cut never leaves a trailing space.
		return trimmed.length() > MAX_NAME ? trimmed.substring(0, MAX_NAME).trim() : trimmed;
	}

	private static String stripExtension(String name) {
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps ".hidden" whole; "a.b.mp3" becomes "a.b".
		return dot > 0 ? name.substring(0, dot) : name;
	}
}

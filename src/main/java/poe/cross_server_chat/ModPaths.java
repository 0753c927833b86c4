/*
 * Resolves the mod's folder under Forge's config directory and moves older files and folders into
 * it. dir() runs the folder migration and then creates the folder on every call, so file() and
 * everything built on it see migrated content. loadToml binds a NightConfig file to a
 * ForgeConfigSpec, runs a callback to read the values, then saves the file. Errors are logged
 * rather than thrown, so callers can get back a path that does not exist.
 */
package poe.cross_server_chat;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class ModPaths {
	public static final String FOLDER = "CrossServerChat";
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Tried in order. The first name that can be moved as a whole ends the search.
	 */
	private static final String[] LEGACY_FOLDERS = {"Cross-Server-Chat", "cross-server-chat"};
	
	private ModPaths() {
	}
	
	public static Path dir() {
		final Path dir = FMLPaths.CONFIGDIR.get().resolve(FOLDER);
		// Runs on every call. Once a legacy folder has been moved it no longer exists, so later
		// calls skip it.
		migrateLegacyFolder(dir);
		try {
			Files.createDirectories(dir);
		} catch (Exception exception) {
			LOGGER.error("Could not create config folder {}", dir, exception);
		}
		return dir;
	}
	
	public static Path file(String name) {
		return dir().resolve(name);
	}
	
	/**
	 * Moves a file from the config root only when the target is absent and the legacy file exists.
	 * An existing target is never overwritten, and the target path is returned either way.
	 */
	public static Path migrate(String oldName, String newName) {
		final Path target = file(newName);
		final Path legacy = FMLPaths.CONFIGDIR.get().resolve(oldName);
		try {
			if(!Files.isRegularFile(target) && Files.isRegularFile(legacy)) {
				Files.createDirectories(target.getParent());
				Files.move(legacy, target);
				LOGGER.info("Moved {} to {}", legacy, target);
			}
		} catch (Exception exception) {
			LOGGER.warn("Could not move {} to {}", legacy, target, exception);
		}
		return target;
	}
	
	/**
	 * REPLACE_EXISTING rewrites the copy on every call, so it always matches the jar and any local
	 * edits to it are lost.
	 */
	public static void extractTabEditor() {
		final Path dest = file("tab-editor.html");
		try (InputStream in = ModPaths.class.getResourceAsStream("/tab-editor.html")) {
			if(in == null) {
				LOGGER.warn("tab-editor.html is missing from the mod jar");
				return;
			}
			Files.createDirectories(dest.getParent());
			Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception exception) {
			LOGGER.warn("Could not write {}", dest, exception);
		}
	}
	
	/**
	 * Copies rather than moves, so the old file stays where it was. Nothing happens once
	 * config.toml exists.
	 */
	public static void migrateLegacyConfigs() {
		final Path configToml = file("config.toml");
		final Path legacyCommon = FMLPaths.CONFIGDIR.get().resolve("cross_server_chat-common.toml");
		try {
			if(!Files.isRegularFile(configToml) && Files.isRegularFile(legacyCommon)) {
				Files.copy(legacyCommon, configToml, StandardCopyOption.COPY_ATTRIBUTES);
				LOGGER.info("Copied {} to {}", legacyCommon, configToml);
			}
		} catch (Exception exception) {
			LOGGER.warn("Could not copy {} to {}", legacyCommon, configToml, exception);
		}
	}
	
	public static void loadToml(ForgeConfigSpec spec, String fileName, Runnable afterLoad) {
		final Path path = file(fileName);
		try {
			Files.createDirectories(path.getParent());
			// When the file is missing, the handler creates it and its parent so that load() reads
			// an empty config instead of failing.
			try (CommentedFileConfig config = CommentedFileConfig.builder(path).preserveInsertionOrder().writingMode(WritingMode.REPLACE).sync().onFileNotFound((file, format) -> {
				final Path parent = file.getParent();
				if(parent != null) {
					Files.createDirectories(parent);
				}
				if(!Files.exists(file)) {
					Files.createFile(file);
				}
				return false;
			}).build()) {
				config.load();
				// The spec must be bound before afterLoad reads values through it; save() then
				// writes the result back.
				spec.setConfig(config);
				afterLoad.run();
				config.save();
			}
			LOGGER.info("Loaded {}", path);
		} catch (Exception exception) {
			LOGGER.error("Could not create or load {}", path, exception);
		}
	}
	
	/**
	 * For each legacy folder: if the target is missing, the whole folder is moved and the method
	 * returns. If the target exists, only top-level regular files that the target lacks are
	 * copied, and the loop goes on to the next name.
	 */
	private static void migrateLegacyFolder(Path target) {
		final Path configDir = FMLPaths.CONFIGDIR.get();
		for(final String legacyName : LEGACY_FOLDERS) {
			final Path legacy = configDir.resolve(legacyName);
			// Skips names that are not directories or that resolve to the target path itself.
			if(!Files.isDirectory(legacy) || legacy.equals(target)) {
				continue;
			}
			try {
				if(Files.exists(target)) {
					// Target already exists: copy over only files it does not have yet
					try (Stream<Path> files = Files.list(legacy)) {
						files.filter(item -> Files.isRegularFile(item)).forEach(file -> {
							try {
								final Path dest = target.resolve(file.getFileName());
								if(!Files.exists(dest)) {
									Files.copy(file, dest, StandardCopyOption.COPY_ATTRIBUTES);
									LOGGER.info("Copied {} to {}", file, dest);
								}
							} catch (Exception copyException) {
								LOGGER.warn("Could not copy {} to {}", file, target.resolve(file.getFileName()), copyException);
							}
						});
					}
				} else {
					// The target was found absent just above, so a plain move is used; the return
					// skips the remaining legacy names.
					Files.move(legacy, target);
					LOGGER.info("Moved config folder {} to {}", legacy, target);
					return;
				}
			} catch (Exception exception) {
				LOGGER.warn("Could not migrate config folder {}", legacy, exception);
			}
		}
	}
	
}

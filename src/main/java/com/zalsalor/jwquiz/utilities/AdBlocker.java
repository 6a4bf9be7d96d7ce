package com.zalsalor.jwquiz.utilities;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reports false when an admob entry appears in the hosts file, the mark of a hosts-based ad
 * blocker.
 */
public class AdBlocker {

	public static boolean areAdvertisementsWorking() {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream("/etc/hosts")))) {
			String line;
			try {
				do {
					line = br.readLine();
					// Reaching end of file without a match means ads are not blocked.
					if (line == null)
						return true;
				} while (!line.contains("admob"));
			} catch (IOException e) {
				// An unreadable or missing hosts file is treated as ads working.
				return true;
			}
		} catch (IOException e) {
			// A missing hosts file, or one that fails to close, is treated as ads working.
			return true;
		}
		return false;
	}
}

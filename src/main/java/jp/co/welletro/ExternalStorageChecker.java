/*
 * Reads /proc/mounts line by line and keeps mount points under /storage or /mnt whose file system
 * is vfat, exfat, sdcardfs or fuse. It then filters them by the type bits and keeps the first
 * occurrence of each path.
 */
package jp.co.welletro;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lists the mount points of external storage volumes from the mount table, in table order.
 */
public class ExternalStorageChecker {

	/**
	 * type is a bit set: 1 keeps the volumes mounted read-write, 2 the removable (vfat or exfat)
	 * ones; 0 keeps every volume. A table that can't be read gives an empty list.
	 */
	public String[] getStoragePaths( int type )
	{
		ArrayList<String> paths = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader( new FileReader( "/proc/mounts" ) );
			String line;
			while( (line = reader.readLine()) != null )
			{
				// device, mount point, file system, options
				String[] f = line.split( " " );
				// The pattern needs a slash after the prefix, so "/storage/emulated/0" passes but
				// "/storagex" does not. Short lines are skipped before any index is read.
				if( f.length < 4 || !f[1].matches( "/(storage|mnt)(/.*)?" ) )	continue;
				boolean removable = f[2].equals( "vfat" ) || f[2].equals( "exfat" );
				if( !removable && !f[2].equals( "sdcardfs" ) && !f[2].equals( "fuse" ) )	continue;
				// The options field starts with "rw" for read-write mounts, for example
				// "rw,nosuid".
				if( (type & 1) != 0 && !f[3].startsWith( "rw" ) )	continue;
				// With type 3 both filters apply, so only read-write vfat or exfat volumes remain.
				if( (type & 2) != 0 && !removable )	continue;
				if( !paths.contains( f[1] ) )	paths.add( f[1] );
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return paths.toArray( new String[0] );
	}
}

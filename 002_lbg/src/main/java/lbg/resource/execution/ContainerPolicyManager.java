package lbg.resource.execution;

import lbg.common.exception.GridException;
import lbg.common.io.CommonFileHandling;

/**
 * Typically generates the security policy for a grid application
 * container
 */

public class ContainerPolicyManager {

	// the cache directory managed by the Resource
	public final String cache_dir;
	// the playpen directory contained in the cache directory (the grid
	// application may read/write/delete all files and directories contained
	// into the playpen directory)
	public final String playpen_dir;
	// the generated grid application container policy path
	public final String container_policy_path;

	
	/**
	 * Written directly under cache_dir.
	 */
	public final static String GRIDAPP_POLICY_FILE = "__grid__app.policy";
	
	public final static String PLAYPEN_BASE_PREFIX = "__playpen";
	
	// The possible file permission levels to be granted
	public enum FilePermissionLevel {READ_ONLY, READ_WRITE, READ_WRITE_DELETE};
	
	
	
	/**
	 * Constructor of ContainerPolicyManager
	 * 
	 * @param cache_dir the cache directory managed by the Resource
	 * 
	 * @throws GridException
	 */
	public ContainerPolicyManager(String cache_dir) throws GridException {
		if (cache_dir == null || cache_dir.length() < 1) 
			throw new GridException("ContainerPolicyManager(): illegal cache directory");
		
		// A separator is always appended. For example, with a FILE_SEP of "/", "/data/cache" gives
		// cache_dir "/data/cache/", playpen_dir "/data/cache/__playpen/" and policy path
		// "/data/cache/__grid__app.policy".
		this.cache_dir = cache_dir + CommonFileHandling.FILE_SEP;
		this.playpen_dir = this.cache_dir + PLAYPEN_BASE_PREFIX + CommonFileHandling.FILE_SEP;
		this.container_policy_path = this.cache_dir + GRIDAPP_POLICY_FILE;
	}

	
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[ContainerPolicyManager]\n");
		sb.append("\tcache directory="); sb.append(this.cache_dir);
		sb.append("\tplaypen directory="); sb.append(this.playpen_dir);
		return sb.toString();
	}
	
	
	/**
	 * Generates the grid application container policy
	 * 
	 * @param target_dirs an array holding the (File) paths (as Strings) to grant
	 * read/write/delete permissions 
	 * 
	 * @throws GridException
	 */
	public String getPolicy(String... target_dirs) throws GridException {
		// A null array throws. An empty call emits only the base and playpen grants. A null
		// element makes grantFilePermission throw partway through.
		if (target_dirs == null) throw new GridException("getPolicy(): illegal directory list");
		
		StringBuilder sb = new StringBuilder();

		// the middleware's own code alone redirects the output and creates the application's
		// class loader
		sb.append("grant codeBase \"")
			.append(ContainerPolicyManager.class.getProtectionDomain().getCodeSource().getLocation())
			.append("\" {\n")
			.append(grantRuntimePermission("setIO"))
			.append(grantRuntimePermission("createClassLoader"))
			.append(grantRuntimePermission("accessClassInPackage.*"))
			.append("};\n");

		// base policy
		sb.append("grant {\n")
			.append(grantSocketPermission("listen, accept, connect, resolve"))
			.append("\tpermission java.net.NetPermission \"specifyStreamHandler\";\n")
			.append(grantFilePermission(this.cache_dir, FilePermissionLevel.READ_WRITE, false))
			.append(grantFilePermission(this.cache_dir, FilePermissionLevel.READ_ONLY, true))
			;

		// permission on the playpen root
		sb.append(grantFilePermission(this.playpen_dir, FilePermissionLevel.READ_WRITE_DELETE, true));
		
		// additional permissions
		for (String target_dir : target_dirs) 
			sb.append(grantFilePermission(target_dir, FilePermissionLevel.READ_WRITE_DELETE, true));
		
		// Closes the grant block that all code shares.
		sb.append("};\n");
		return sb.toString();
	}

	
	/**
	 * Write out the grid application container policy 
	 * 
	 * @param target_dirs an array holding the (File) paths (as Strings) to grant
	 * read/write/delete permissions 
	 * 
	 * @throws GridException
	 */
	public void writePolicy(String... target_dirs) throws GridException {
		// getPolicy runs before writeFile, so an illegal directory list throws before anything is
		// written.
		CommonFileHandling.writeFile(this.container_policy_path, getPolicy(target_dirs));
	}
	
	
	/**
	 * Debug
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			ContainerPolicyManager p = new ContainerPolicyManager("/tmp/lbg_res_cache/");
			System.out.println(p.getPolicy("truc2", "truc1"));
		} catch (GridException e) { e.printStackTrace(); }
	}
	
	
	/**
	 * Returns the permission <code>java.lang.RuntimePermission {tag}</code>
	 * 
	 * @param tag
	 * @throws GridException
	 */
	private String grantRuntimePermission(String tag) throws GridException {
		if (tag == null) throw new GridException("grantRutimePermission(): illegal tag");
		
		StringBuilder sb = new StringBuilder();
		sb.append("\tpermission java.lang.RuntimePermission \"")
			.append(tag).append("\";\n")
			;
		return sb.toString();
	}


	/**
	 * Returns the permission <code>java.net.SocketPermission "*", "{tag}"</code>
	 * 
	 * @param tag
	 * @throws GridException
	 */
	private String grantSocketPermission(String tag) throws GridException {
		if (tag == null) throw new GridException("grantSocketPermission(): illegal tag");
		
		StringBuilder sb = new StringBuilder();
		sb.append("\tpermission java.net.SocketPermission ")
			.append("\"*\", \"").append(tag).append("\";\n")
			;
		return sb.toString();
	}
	
	
	/**
	 * Returns a permission such as 
	 * <code>permission java.io.FilePermission "{path}",
	 * "{level}"</code>
	 * 
	 * @param path
	 * @param perm_level
	 * @param all_files true if the permission must also cover everything below the path
	 * @return the permission lines
	 * @throws GridException
	 */
	private String grantFilePermission(String path, FilePermissionLevel perm_level, 
			boolean all_files) throws GridException {
		if (path == null) throw new GridException("grantFilePermission(): illegal path");
		
		String perm_level_s = null;
		// A null perm_level throws NullPointerException from the switch, not GridException.
		switch (perm_level) {
		case READ_ONLY: perm_level_s = "read"; break;
		case READ_WRITE: perm_level_s = "read,write"; break;
		case READ_WRITE_DELETE: perm_level_s = "read,write,delete"; break;
		default: throw new GridException("grantFilePermission(): illegal file permission");
		}
		StringBuilder sb = new StringBuilder();
		// For example: permission java.io.FilePermission "/data/cache/","read,write";
		sb.append("\tpermission java.io.FilePermission ")
			.append("\"").append(path).append("\",")
			.append("\"" + perm_level_s + "\";\n")
			;
		
		final boolean recursive = true;
		// When all_files is false, only the entry for the path itself is emitted.
		if (all_files) {
			sb.append("\tpermission java.io.FilePermission ")
				.append("\"").append(path).append(recursive ? "/-" : "/*")
				.append("\",")
				.append("\"" + perm_level_s + "\";\n")
				;
		}
		return sb.toString();
	}
	
	
	/**
	 * Return the playpen directory for this particular cache_dir
	 * 
	 * @param cache_dir
	 * @return the playpen directory for this particular cache_dir
	 */
	public static String getPlaypenDir(String cache_dir) throws GridException {
		if (cache_dir == null) throw new GridException("getPlaypenDir(): illegal cache direcory");
		// No separator is inserted before the prefix, so this matches playpen_dir only when
		// cache_dir already ends with the separator, as this.cache_dir does.
		return cache_dir + PLAYPEN_BASE_PREFIX + CommonFileHandling.FILE_SEP;
	}
	
}

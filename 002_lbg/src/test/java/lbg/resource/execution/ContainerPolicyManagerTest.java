package lbg.resource.execution;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The container policy lets a grid application read the cache and write its playpen, and lets
 * only the middleware's code create class loaders.
 */
public class ContainerPolicyManagerTest {

	@Test
	public void policyGrantsCacheAndPlaypen() throws Exception {
		ContainerPolicyManager p = new ContainerPolicyManager("/tmp/lbg_res_cache/");
		String policy = p.getPolicy("a");
		String shared = policy.substring(policy.indexOf("grant {"));
		assertTrue(policy.startsWith("grant codeBase \"file:"));
		assertFalse(shared.contains("createClassLoader"));
		assertTrue(shared.endsWith("};\n"));
		assertTrue(shared.contains(ContainerPolicyManager.PLAYPEN_BASE_PREFIX + "/\",\"read,write,delete\""));
	}

}

package lbg.resource.execution;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The container policy lets a grid application read the cache and write its playpen.
 */
public class ContainerPolicyManagerTest {

	@Test
	public void policyGrantsCacheAndPlaypen() throws Exception {
		ContainerPolicyManager p = new ContainerPolicyManager("/tmp/lbg_res_cache/");
		String policy = p.getPolicy("a");
		assertTrue(policy.startsWith("grant {"));
		assertTrue(policy.endsWith("};\n"));
		assertTrue(policy.contains(ContainerPolicyManager.PLAYPEN_BASE_PREFIX + "/\",\"read,write,delete\""));
	}

}

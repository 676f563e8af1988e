/*
 * Walks a ScopeContext from the default ContextPool through push, a sub-context handed back with
 * setPendingContext, pop, and release. Pop must restore locals changed after push and copy return
 * variables under the rule target names with the rule's type, or under their own name as local
 * when no rule names them. The sub-context's locals and constants must not leak in. Release must
 * clear the variables, the stack, the rules and the flow number, and put the context back into the
 * pool.
 */
package com.renronia.container.sclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.renronia.container.FlowNoContext;
import com.renronia.container.core.sclite.RequestContext;
import com.renronia.container.core.sclite.ScopeContext;
import com.renronia.container.core.sclite.trans.Context;
import com.renronia.container.core.sclite.trans.PropertyType;
import com.renronia.container.core.sclite.trans.Rule;
import com.renronia.container.sclite.trans.ContextCodec;
import com.renronia.container.sclite.trans.DefaultRule;

public class SessionContextTest {

	@Test
	public void pushSetPopMergesByRulesAndReleaseReturnsToPool() {
		ContextPool pool = ContextPatrol.defaultPool();
		ScopeContext ctx = (ScopeContext) pool.acquire();
		ctx.setVar("local", "L0", PropertyType.LOCALVAR);
		ctx.setVar("const", "C0", PropertyType.CONSTANT);
		// Both rules take the source ret, so one return value lands under two names with different
		// types, and ret itself is not kept.
		ctx.setRules(Arrays.<Rule>asList(new DefaultRule("ret", "mapped", PropertyType.LOCALVAR),
				new DefaultRule("ret", "mappedGlobal", PropertyType.RGLOBALVAR)));
		ctx.push();

		// the pushed frame decodes with every rule, also through copy()
		Context top = ContextCodec.decodeContext(ctx.getStacks().get(0)).copy();
		assertEquals(2, top.getRules().size());
		assertEquals("L0", top.getBean("local").getValue());

		ctx.setVar("local", "L1", PropertyType.LOCALVAR);
		ctx.setVar("subOnly", "S", PropertyType.LOCALVAR);
		Context sub = ContextPatrol.newContext();
		sub.addBean("ret", "R", PropertyType.RETURNVAR);
		sub.addBean("plainRet", "P", PropertyType.RETURNVAR);
		sub.addBean("subLocal", "X", PropertyType.LOCALVAR);
		sub.addBean("const", "C1", PropertyType.CONSTANT);
		ctx.setPendingContext(sub);
		ctx.pop();

		assertEquals("L0", ctx.getVar("local"));
		assertNull(ctx.getVar("subOnly"));
		assertEquals("R", ctx.getVar("mapped"));
		assertEquals(PropertyType.LOCALVAR, ctx.getVarType("mapped"));
		assertEquals("R", ctx.getVar("mappedGlobal"));
		assertEquals(PropertyType.RGLOBALVAR, ctx.getVarType("mappedGlobal"));
		assertNull(ctx.getVar("ret"));
		assertEquals("P", ctx.getVar("plainRet"));
		assertEquals(PropertyType.LOCALVAR, ctx.getVarType("plainRet"));
		assertNull(ctx.getVar("subLocal"));
		// The sub-context's constant C1 must not replace the caller's C0.
		assertEquals("C0", ctx.getVar("const"));
		assertEquals(2, ctx.getRules().size());

		FlowNoContext.setFlowNo("F1");
		ctx.release();
		assertNull(ctx.getVar("local"));
		assertEquals(0, ctx.getStackSize());
		assertNull(ctx.getRules());
		assertEquals("", FlowNoContext.getFlowNo());
		// the released context comes out of the pool again, after the ones queued before it
		List<RequestContext> taken = new ArrayList<RequestContext>();
		boolean back = false;
		// Takes contexts until the released one comes back, at most 10001, then releases every one
		// taken so the pool is refilled.
		for (int i = 0; i <= 10000 && !back; i++) {
			RequestContext c = pool.acquire();
			taken.add(c);
			back = c == ctx;
		}
		for (RequestContext c : taken) {
			c.release();
		}
		assertTrue(back);
	}
}

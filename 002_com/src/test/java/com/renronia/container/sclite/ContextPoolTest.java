/*
 * Checks the stack and merge behaviour of pooled ITransferableContext objects. The first test
 * shows that pushStack saves the delocalized values, that a value set after the push disappears on
 * pop, and that localized values and the stack depth come back as before. The second sets a merge
 * rule, pushes, attaches a callee's embedded context and pops. Only the mapped return value lands
 * in the caller, under the rule's new name. It also checks that an encode and decode round trip
 * and a clone keep that value, and that close empties both value maps and drops the embedded
 * context and merge rules. The third expects encoding to fail for a 70000-character value.
 */
package com.renronia.container.sclite;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.renronia.container.core.sclite.ITransferableContext;
import com.renronia.container.core.sclite.trans.IEmbeddedContext;
import com.renronia.container.core.sclite.trans.IRule;
import com.renronia.container.core.sclite.trans.PropertyType;
import com.renronia.container.sclite.trans.ContextCoderDecoder;
import com.renronia.container.sclite.trans.ContextEncodeException;
import com.renronia.container.sclite.trans.MappingRule;

public class ContextPoolTest {

	@Test
	public void pushedValuesComeBackOnPop() {
		ITransferableContext ctx = (ITransferableContext) ScliteFactory.getContextPool().create();
		ctx.setDelocalizedValue("amount", "12", PropertyType.PARAMVAR);
		ctx.setLocalizedValue("raw", "x");
		// The push captures "amount" = 12; the 99 set next must be undone by the pop.
		ctx.pushStack();
		ctx.setDelocalizedValue("amount", "99", PropertyType.PARAMVAR);
		assertEquals("99", ctx.getDelocalizedValue("amount"));
		ctx.popStack();
		assertEquals("12", ctx.getDelocalizedValue("amount"));
		assertEquals("x", ctx.getLocalizedValue("raw"));
		assertEquals(0, ctx.getStackSize());
	}

	@Test
	public void returnValuesMergeBackByRulesAndCloseReleases() {
		ITransferableContext ctx = (ITransferableContext) ScliteFactory.getContextPool().create();
		ctx.setDelocalizedValue("amount", "12", PropertyType.PARAMVAR);
		// The rule copies the callee's "subResult" into the caller as "callerResult" with type
		// LOCALVAR.
		ctx.setMergeRules(Collections.<IRule>singletonList(new MappingRule("subResult", "callerResult", PropertyType.LOCALVAR)));
		ctx.pushStack();
		// what the called service leaves behind
		IEmbeddedContext callee = ScliteFactory.newEmbeddedContext();
		callee.setValue("subResult", "ok", PropertyType.RETURNVAR);
		callee.setValue("subTemp", "scratch", PropertyType.LOCALVAR);
		// A value must survive encode, decode and clone intact before the test relies on it
		// merging back.
		assertEquals("ok", ContextCoderDecoder.decode(ContextCoderDecoder.encode(callee)).clone().getValue("subResult").getValue());
		assertEquals("ok", callee.clone().getValue("subResult").getValue());
		// The embedded context set here is what popStack merges from using the rules.
		ctx.setEmbeddedContext(callee);
		ctx.popStack();
		assertEquals("ok", ctx.getDelocalizedValue("callerResult"));
		// No rule maps "subTemp", so the callee's local scratch value stays out of the caller.
		assertNull(ctx.getDelocalizedValue("subTemp"));
		assertEquals("12", ctx.getDelocalizedValue("amount"));
		// The merge rules stay on the context after the pop and are cleared only by close.
		assertEquals(1, ctx.getMergeRules().size());

		ctx.setLocalizedValue("raw", "x");
		ctx.close();
		assertTrue(ctx.getLocalizedValues().isEmpty());
		assertTrue(ctx.getDelocalizedValues().isEmpty());
		assertNull(ctx.getEmbeddedContext());
		assertNull(ctx.getMergeRules());
	}

	@Test(expected = ContextEncodeException.class)
	public void valueLongerThanItsTokenIsNotEncoded() {
		IEmbeddedContext top = ScliteFactory.newEmbeddedContext();
		// A 70000-character value is expected to exceed what one token can hold, so encode throws
		// ContextEncodeException.
		top.setValue("body", "x".repeat(70000), PropertyType.LOCALVAR);
		ContextCoderDecoder.encode(top);
	}
}

package com.renronia.container.sclite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.renronia.container.core.sclite.ITransferableContext;
import com.renronia.container.core.sclite.trans.PropertyType;

public class ContextPoolTest {

	@Test
	public void pushedValuesComeBackOnPop() {
		ITransferableContext ctx = (ITransferableContext) ScliteFactory.getContextPool().create();
		ctx.setDelocalizedValue("amount", "12", PropertyType.PARAMVAR);
		ctx.setLocalizedValue("raw", "x");
		ctx.pushStack();
		ctx.setDelocalizedValue("amount", "99", PropertyType.PARAMVAR);
		assertEquals("99", ctx.getDelocalizedValue("amount"));
		ctx.popStack();
		assertEquals("12", ctx.getDelocalizedValue("amount"));
		assertEquals("x", ctx.getLocalizedValue("raw"));
		assertEquals(0, ctx.getStackSize());
	}
}

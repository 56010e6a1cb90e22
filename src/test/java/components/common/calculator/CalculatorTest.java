/*
 * Checks Calculator on arithmetic over named variables, including unset ones, and over OID-shaped
 * variable names that are renamed and then bound.
 */
package components.common.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class CalculatorTest {

	@Test
	void wordFormulaWithPrecedenceAndMissingVariables() {
		Calculator c = new Calculator();
		c.addVariable("printerMono", 100);
		c.addVariable("copierMono", 20);
		c.parse("printerMono + copierMono * 2 - (faxMono + 1) / 2");
		// The expected 140 is 100 + 20 * 2, so multiplication binds before addition and the
		// bracket term with the unset faxMono adds nothing to the long result.
		assertEquals(140, c.calculateLong());
	}

	@Test
	void oidVariablesAreRenamedAndBound() {
		Calculator c = new Calculator();
		// The true flag makes dotted numbers variable names, including the one ending in ?; the
		// two found are then renamed and bound, giving 1000 + 50 * 2 = 1100.
		c.parse("1.3.6.1.4.1.1602.1.11.1.3.1.4.? + 1.3.6.1.4.1.1602.1.11.1.3.1.4.5 * 2", true);
		assertEquals(2, c.getFoundVariables().size());
		// Iterates over a copy, because replaceVar changes the map of found variables.
		for (Object name : new ArrayList<Object>(c.getFoundVariables().keySet()))
			c.replaceVar(name.toString(), name.toString().replace("?", "1"));
		c.addVariable("1.3.6.1.4.1.1602.1.11.1.3.1.4.1", 1000L);
		c.addVariable("1.3.6.1.4.1.1602.1.11.1.3.1.4.5", 50L);
		assertEquals(1100, c.calculateLong());
	}
}

/*
 * Supplies the calling thread's ThreadLocalRandom as this source's Random, passing it to
 * ParamChecks.checkExpressionValue before returning it.
 */
package app.random;

import a6.ParamChecks;
import b6.RandomSource;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends RandomSource {
	@Override
	public final Random createRandom() {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		ParamChecks.checkExpressionValue(random, "current()");
		return random;
	}
}

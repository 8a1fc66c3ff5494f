package com.welriren.base.evaluator;

import java.util.Map;
import java.util.function.Supplier;

import org.springframework.expression.AccessException;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.PropertyAccessor;
import org.springframework.expression.TypedValue;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * A condition in Spring Expression Language, parsed once. A bare name is the value under that key
 * in the first argument map that holds it; a Supplier argument is asked for its map when the
 * lookup reaches it; a name that no argument holds is null.
 */
public class Expression {

	private static final PropertyAccessor ARGS_ACCESSOR = new PropertyAccessor() {

		@Override
		public Class<?>[] getSpecificTargetClasses() {
			return new Class<?>[] { Object[].class };
		}

		@Override
		public boolean canRead(EvaluationContext context, Object target, String name) {
			return true;
		}

		@Override
		public TypedValue read(EvaluationContext context, Object target, String name) {
			for (Object arg : (Object[]) target) {
				Object value = arg instanceof Supplier ? ((Supplier<?>) arg).get() : arg;
				if (value instanceof Map && ((Map<?, ?>) value).containsKey(name)) {
					return new TypedValue(((Map<?, ?>) value).get(name));
				}
			}
			return TypedValue.NULL;
		}

		@Override
		public boolean canWrite(EvaluationContext context, Object target, String name) {
			return false;
		}

		@Override
		public void write(EvaluationContext context, Object target, String name, Object newValue)
				throws AccessException {
			throw new AccessException("read only: " + name);
		}
	};

	private static final EvaluationContext CONTEXT = SimpleEvaluationContext.forPropertyAccessors(ARGS_ACCESSOR)
			.build();

	private final org.springframework.expression.Expression expression;

	public Expression(String condition) {
		expression = new SpelExpressionParser().parseExpression(condition);
	}

	public boolean match(Object... args) {
		return Boolean.TRUE.equals(expression.getValue(CONTEXT, args));
	}
}

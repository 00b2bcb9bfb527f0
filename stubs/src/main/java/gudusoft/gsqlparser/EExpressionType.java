// Stand-in for the gudusoft.gsqlparser SQL parser library: the kinds of expression nodes the parser builds.
package gudusoft.gsqlparser;

public enum EExpressionType {
    simple_object_name_t, simple_constant_t, function_t, parenthesis_t, subquery_t, list_t, exists_t,
    logical_and_t, logical_or_t, logical_not_t, simple_comparison_t, null_t, between_t, pattern_matching_t, in_t,
    arithmetic_plus_t, arithmetic_minus_t, arithmetic_times_t, arithmetic_divide_t, concatenate_t,
    unary_minus_t, unary_plus_t
}

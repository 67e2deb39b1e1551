/**
 * The catalogue a RecordInfo is read for; RecordInfo's constructor takes it and uses none of it.
 */
final class Catalog {
}

-- Tables read by the prompt translation caches (route base) and the script language cache (route meta).

-- Prompt translations per project, resource ID and language.
CREATE TABLE T_INT_PROMPTWORDTRAN_L (
	fprojectnumber VARCHAR(200),
	fresid VARCHAR(200),
	flocaleid VARCHAR(20),
	ftranslation VARCHAR(4000)
);

-- Term replacements of prompt translations.
CREATE TABLE T_INT_PROMPTWORDTRAN_TERM (
	fprojectnumber VARCHAR(200),
	fresid VARCHAR(200),
	flocaleid VARCHAR(20),
	ftranslation VARCHAR(4000)
);

-- Projects with term replacement; fenable = '1' turns it on.
CREATE TABLE t_cts_termproject (
	fnumber VARCHAR(200),
	fenable CHAR(1)
);

-- Script language texts: fclassname is "<resourceID>.<language>", fmultilingual_key the source text.
CREATE TABLE t_meta_kscripti18n (
	fclassname VARCHAR(200),
	fmultilingual_key VARCHAR(2000),
	fmultilingual_value VARCHAR(4000)
);

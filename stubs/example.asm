; Count B down from 10 to 1, storing each value to RAM.
; Code starts at 0x2000 unless a section .orgHHHH says otherwise.
COUNT   =       0x1000          ; RAM byte
start:  ldab    #10
loop:   stab    COUNT
        decb
        bne     loop
        swi
        .section .orgFFFE       ; reset vector
        .word   start
